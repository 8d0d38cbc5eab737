package com.ellanix.workon_tablet;

import com.ellanix.workon_tablet.application.LauncherApplicationBase;
import com.ellanix.workon_tablet.service.GCMIntentServiceBase;

/**
 * The manifest's GCM service, named as the GCM client library looks for it (<package>.GCMIntentService).
 */
public class GCMIntentService extends GCMIntentServiceBase {
	/**
	 * Android creates a service through its no-argument constructor, so the project ID is fixed
	 * here.
	 */
	public GCMIntentService() {
		super(LauncherApplicationBase.GCM_PROJECT_ID);
	}
}
