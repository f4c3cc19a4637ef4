/*
 * Holds an upload response with errno, errmsg, av, lid, st and a nested Data; Data.getUrl returns
 * its pic_url field, whose name is what field-based JSON mapping matches.
 */
package com.solrodor.knight.models;

public class UploadPicModel {

	private String av;
	private Data data;
	private String errmsg;
	private int errno;
	private String lid;
	private long st;

	public String getAv() {
		return av;
	}

	public Data getData() {
		return data;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public int getErrno() {
		return errno;
	}

	public String getLid() {
		return lid;
	}

	public long getSt() {
		return st;
	}

	public void setSt(long st) {
		this.st = st;
	}

	public static class Data {

		private String pic_url;

		public String getUrl() {
			return pic_url;
		}
	}
}
