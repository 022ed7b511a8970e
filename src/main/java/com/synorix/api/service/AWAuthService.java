package com.synorix.api.service;

import com.synorix.api.constants.Constants;

import lombok.NonNull;

/**
 * The Class AWAuthService.
 */
public abstract class AWAuthService {

	/** The live mode. */
	protected boolean liveMode = true;
	
	/** The auth domain. */
	protected final String authDomain;
	
	/** The is custom domain. */
	protected boolean isCustomDomain = false;

	/** The use appspot. */
	protected boolean useAppspot = false;
	
	/** The project. */
	protected String project;
	 
	
	/**
	 * Instantiates a new aW auth service.
	 *
	 * @param authDomain the auth domain
	 */
	protected AWAuthService(String authDomain) {
		// This constructor leaves liveMode true, isCustomDomain and useAppspot false, and project
		// null, so subclasses using it always get live-mode URLs on the default domain.
		this.authDomain = authDomain;
	}

	/**
	 * Instantiates a new aW auth service.
	 *
	 * @param isLiveMode the is live mode
	 * @param authDomain the auth domain
	 * @param isCustomDomain the is custom domain
	 * @param useAppspot the use appspot
	 * @param project the project
	 */
	public AWAuthService(boolean isLiveMode, @NonNull String authDomain, boolean isCustomDomain, boolean useAppspot, String project) {
		// Lombok's @NonNull makes this constructor throw NullPointerException on a null authDomain
		// before any field is set; project may still be null.
		this.liveMode = isLiveMode;
		this.authDomain = authDomain;
		this.isCustomDomain = isCustomDomain;
		this.useAppspot = useAppspot;
		this.project = project;
	}

	/**
	 * Gets the app id.
	 *
	 * @return the app id
	 */
	public String getAppId() {
		// The app id depends only on liveMode, not on the auth domain or project.
		return Constants.getAppId(liveMode);
	}
	
	/**
	 * Gets the auth domain.
	 *
	 * @return the auth domain
	 */
	public String getAuthDomain() {
		return authDomain;
	}

	/**
	 * Gets the authorize url.
	 *
	 * @return the authorize url
	 */
	protected String getAuthorizeUrl() {
		// Built on each call from the current fields, so changes to the protected flags take
		// effect immediately.
		return Constants.OAuth.getAuthorizeUrl(this.liveMode, this.authDomain, this.isCustomDomain);
	}

	/**
	 * Gets the project.
	 *
	 * @return the project
	 */
	public String getProject() {
		return project;
	}

	/**
	 * Gets the token info url.
	 *
	 * @return the token info url
	 */
	protected String getTokenInfoUrl() {
		// Unlike the authorize URL, the token endpoints also depend on useAppspot, so changing
		// that flag affects token calls but not the authorize redirect.
		return Constants.OAuth.getTokenInfoUrl(this.liveMode, this.authDomain, this.isCustomDomain, this.useAppspot);
	}
	
	/**
	 * Gets the token url.
	 *
	 * @return the token url
	 */
	protected String getTokenUrl() {
		return Constants.OAuth.getTokenUrl(this.liveMode, this.authDomain, this.isCustomDomain, this.useAppspot);
	}
	
	/**
	 * Checks if is custom domain.
	 *
	 * @return true, if is custom domain
	 */
	public boolean isCustomDomain() {
		return isCustomDomain;
	}


	/**
	 * Checks if is live mode.
	 *
	 * @return true, if is live mode
	 */
	public boolean isLiveMode() {
		return liveMode;
	}
	

	/**
	 * Checks if is use appspot.
	 *
	 * @return true, if is use appspot
	 */
	public boolean isUseAppspot() {
		return useAppspot;
	}
	
	
}
