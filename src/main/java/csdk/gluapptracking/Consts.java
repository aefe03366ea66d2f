/*
 * Shared name keys for the singular tracker and the whole module.
 */
package csdk.gluapptracking;

public class Consts
{
	public static final String SDK_SINGULAR = "singular";

	public static final String SDK_GLU_APPTRACKING = "gluAppTracking";
}
