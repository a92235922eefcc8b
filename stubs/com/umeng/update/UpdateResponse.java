// Plain stand-in for Umeng's update service: the answer about a new version (never given here).
package com.umeng.update;

public class UpdateResponse {
}
