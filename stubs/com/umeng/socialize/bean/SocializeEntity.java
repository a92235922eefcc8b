// Plain stand-in for Umeng social share's SocializeEntity (handed to SnsPostListener.onComplete).
package com.umeng.socialize.bean;

public class SocializeEntity {
}
