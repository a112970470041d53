/*
 * Server base URLs. ILITUtility compares the app's BASE_URL against them to tell which environment
 * is in use.
 */
package com.dranonix.ilit.utility;

public enum URLType {
	QA("https://qa-server.example/webapi/"),
	DEV("http://203.0.113.10/WebAPI/"),
	PROD("https://prod.api-host.example/webapi/"),
	SSO("https://wayf.sso-host.example/wayf/?service=http://203.0.113.10/webclient/sso.html"),
	INT("https://int.api-host.example/webapi/"),
	STAGE("##HOST_URL##/WebAPI/");

	
	private String url;

	private URLType(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
}
