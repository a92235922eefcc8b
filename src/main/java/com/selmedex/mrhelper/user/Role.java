/*
 * Lists the two user roles the app distinguishes: student and teacher.
 */
package com.selmedex.mrhelper.user;

public enum Role{
	STUDENT,TEACHER
}
