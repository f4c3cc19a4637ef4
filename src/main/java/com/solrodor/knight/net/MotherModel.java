/*
 * Holds the common envelope of a server response: the payload in data, an error code and message,
 * server time st, a version string av and a log id lid. Only errmsg, errno and st have setters
 * here. KnightOnSubscriberListener treats errno 0 as success.
 */
package com.solrodor.knight.net;

public class MotherModel<T> {
    private String av;
    private T data;
    private String errmsg;
    private int errno;
    private long st;
    private String lid;

    public MotherModel() {
        super();
    }

    public String getAv() {
        return av;
    }

    public T getData() {
        return data;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public int getErrno() {
        return errno;
    }

    public String getLid(){
        return lid;
    }

    public long getSt() {
        return st;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setErrno(int errno) {
        this.errno = errno;
    }

    public void setSt(long st) {
        this.st = st;
    }
}
