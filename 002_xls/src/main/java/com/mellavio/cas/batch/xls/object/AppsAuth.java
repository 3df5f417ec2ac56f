package com.mellavio.cas.batch.xls.object;

/**
 * One row of a batch request: an employee's user id and password on one app.
 */
public class AppsAuth {
	private String appsid;
	private String userid;
	private String passwd;

	public AppsAuth(String appsid, String userid, String passwd) {
		this.appsid = appsid;
		this.userid = userid;
		this.passwd = passwd;
	}

	public String getAppsid() {
		return appsid;
	}

	public String getUserid() {
		return userid;
	}

	public String getPasswd() {
		return passwd;
	}

	@Override
	public String toString() {
		return "AppsAuth[appsid=" + appsid + ", userid=" + userid + "]";
	}
}
