package com.draratix.android.sdk.utility;

import com.draratix.android.sdk.api.data.Offer;

import java.io.Serializable;

public class ApplicationInstallHolder implements Serializable {
	private static final long serialVersionUID = -4418091064504162153L;
	public String appId;
	public String completionURL;
	public String appName;
	public Offer offer;
	
	@Override
	public boolean equals(Object o) {
		if (o != null && o.getClass().equals(getClass())) {
			ApplicationInstallHolder duo = (ApplicationInstallHolder) o;
			if (duo.appId.equals(appId))
				if (duo.completionURL.equals(completionURL))
					if (duo.appName.equals(appName))
						return true;
		}
		
		return super.equals(o);
	}
}
