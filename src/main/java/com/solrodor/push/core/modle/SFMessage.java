package com.solrodor.push.core.modle;

import java.io.Serializable;

/**
 * One push message as carried in msg_body. ext is a JSON string ({mid,url,sub_title,type,time,is_push}).
 */
public class SFMessage implements Serializable {

    public String title;

    public String content;

    public String sound;

    public String ext;
}
