/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize.controller.UMSocialService), which cannot
 * be had for this build. The app only declares fields of this type and never calls them, so the
 * type has no members.
 */
package com.umeng.socialize.controller;

public interface UMSocialService {
}
