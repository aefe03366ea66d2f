package com.helpshift;

/**
 * Maps short field names to generated resource ids, grouped by resource type as in R.
 */
public final class ResourceIds {
	/**
	 * Field letters do not follow resource names: string.a holds R.string.c.
	 */
	public static final class string {
		/**
		 * These fields are static but not final, so they are set when the class is initialised and
		 * are not compile-time constants; switch labels cannot use them.
		 */
		public static int 
			a = R.string.c,
			b = R.string.p,
			c = R.string.O,
			d = R.string.q,
			e = R.string.l,
			f = R.string.v,
			g = R.string.e,
			h = R.string.I,
			i = R.string.n,
			j = R.string.r,
			k = R.string.s,
			l = R.string.m,
			m = R.string.z,
			n = R.string.B,
			o = R.string.w,
			p = R.string.o,
			q = R.string.y,
			r = R.string.x,
			s = R.string.a,
			t = R.string.f,
			u = R.string.A,
			v = R.string.G,
			w = R.string.N,
			x = R.string.M,
			y = R.string.E,
			z = R.string.D,
			A = R.string.u,
			B = R.string.j,
			C = R.string.H,
			D = R.string.t,
			E = R.string.k,
			F = R.string.C,
			G = R.string.F,
			H = R.string.L,
			I = R.string.b,
			J = R.string.d,
			K = R.string.h,
			L = R.string.g,
			M = R.string.i,
			N = R.string.J,
			O = R.string.K;
	}
	
	public static final class bool {
		public static int
		a = R.bool.a,
		b = R.bool.b;
	}
	
	/**
	 * array.b holds R.array.c and array.c holds R.array.b.
	 */
	public static final class array {
		public static int
		a = R.array.a,
		b = R.array.c,
		c = R.array.b;
	}
	
	/**
	 * color.a holds R.color.e; each later field holds the resource one letter before its own name.
	 */
	public static final class color {
		public static int
		a = R.color.e,
		b = R.color.a,
		c = R.color.b,
		d = R.color.c,
		e = R.color.d;
	}
	
	/**
	 * The class is fully qualified here because a field of this class is named R.
	 */
	public static final class dimen {
		public static int 
			a = com.helpshift.R.dimen.m,
			b = com.helpshift.R.dimen.I,
			c = com.helpshift.R.dimen.x,
			d = com.helpshift.R.dimen.i,
			e = com.helpshift.R.dimen.s,
			f = com.helpshift.R.dimen.w,
			g = com.helpshift.R.dimen.U,
			h = com.helpshift.R.dimen.z,
			i = com.helpshift.R.dimen.L,
			j = com.helpshift.R.dimen.F,
			k = com.helpshift.R.dimen.A,
			l = com.helpshift.R.dimen.C,
			m = com.helpshift.R.dimen.n,
			n = com.helpshift.R.dimen.ab,
			o = com.helpshift.R.dimen.E,
			p = com.helpshift.R.dimen.D,
			q = com.helpshift.R.dimen.S,
			r = com.helpshift.R.dimen.t,
			s = com.helpshift.R.dimen.G,
			t = com.helpshift.R.dimen.aa,
			u = com.helpshift.R.dimen.H,
			v = com.helpshift.R.dimen.V,
			w = com.helpshift.R.dimen.u,
			x = com.helpshift.R.dimen.K,
			y = com.helpshift.R.dimen.B,
			z = com.helpshift.R.dimen.T,
			A = com.helpshift.R.dimen.v,
			B = com.helpshift.R.dimen.k,
			C = com.helpshift.R.dimen.l,
			D = com.helpshift.R.dimen.R,
			E = com.helpshift.R.dimen.J,
			F = com.helpshift.R.dimen.Q,
			G = com.helpshift.R.dimen.P,
			H = com.helpshift.R.dimen.r,
			I = com.helpshift.R.dimen.q,
			J = com.helpshift.R.dimen.o,
			K = com.helpshift.R.dimen.p,
			L = com.helpshift.R.dimen.W,
			M = com.helpshift.R.dimen.y,
			N = com.helpshift.R.dimen.N,
			O = com.helpshift.R.dimen.M,
			P = com.helpshift.R.dimen.O,
			Q = com.helpshift.R.dimen.ac,
			R = com.helpshift.R.dimen.d,
			S = com.helpshift.R.dimen.ae,
			T = com.helpshift.R.dimen.g,
			U = com.helpshift.R.dimen.Z,
			V = com.helpshift.R.dimen.e,
			W = com.helpshift.R.dimen.f,
			X = com.helpshift.R.dimen.Y,
			Y = com.helpshift.R.dimen.h,
			Z = com.helpshift.R.dimen.b,
			aa = com.helpshift.R.dimen.c,
			ab = com.helpshift.R.dimen.X,
			ac = com.helpshift.R.dimen.a,
			ad = com.helpshift.R.dimen.ag,
			ae = com.helpshift.R.dimen.ad,
			af = com.helpshift.R.dimen.j,
			ag = com.helpshift.R.dimen.af;
	}

	/**
	 * Each field is public and assignable, so changing one here changes what every later reader
	 * gets.
	 */
	public static final class layout {
		public static int 
			a = R.layout.f,
			b = R.layout.r,
			c = R.layout.c,
			d = R.layout.x,
			e = R.layout.s,
			f = R.layout.C,
			g = R.layout.h,
			h = R.layout.t,
			i = R.layout.u,
			j = R.layout.v,
			k = R.layout.B,
			l = R.layout.b,
			m = R.layout.a,
			n = R.layout.E,
			o = R.layout.p,
			p = R.layout.q,
			q = R.layout.j,
			r = R.layout.k,
			s = R.layout.l,
			t = R.layout.g,
			u = R.layout.o,
			v = R.layout.n,
			w = R.layout.m,
			x = R.layout.G,
			y = R.layout.F,
			z = R.layout.i,
			A = R.layout.d,
			B = R.layout.w,
			C = R.layout.e,
			D = R.layout.y,
			E = R.layout.D,
			F = R.layout.z,
			G = R.layout.A;
	}
	/**
	 * Integer resources.
	 */
	public static final class integer {
		public static int a = R.integer.a;
	}
	
	/**
	 * Animation resources.
	 */
	public static final class anim {
		public static int a = R.anim.a;
	}
	
	public static final class attr {
		public static int		a = R.attr.a,
			b = R.attr.b,
			c = R.attr.c;
	}

}
