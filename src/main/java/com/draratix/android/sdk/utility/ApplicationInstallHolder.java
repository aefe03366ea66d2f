/*
 * Serializable record of an app install with its completion URL and offer. Equality and hashing
 * use only appId, completionURL and appName.
 */
package com.draratix.android.sdk.utility;

import com.draratix.android.sdk.api.data.Offer;

import java.io.Serializable;
import java.util.Objects;

public class ApplicationInstallHolder implements Serializable {
	private static final long serialVersionUID = -4418091064504162153L;
	public String appId;
	public String completionURL;
	public String appName;
	public Offer offer;
	
	@Override
	public boolean equals(Object o) {
		// The offer is ignored. Holders that differ in these fields fall back to Object.equals,
		// which is identity.
		if (o != null && o.getClass().equals(getClass())) {
			ApplicationInstallHolder duo = (ApplicationInstallHolder) o;
			if (Objects.equals(duo.appId, appId))
				if (Objects.equals(duo.completionURL, completionURL))
					if (Objects.equals(duo.appName, appName))
						return true;
		}
		
		return super.equals(o);
	}
	
	/** Equal holders hash alike */
	@Override
	public int hashCode() {
		return Objects.hash(appId, completionURL, appName);
	}
}
