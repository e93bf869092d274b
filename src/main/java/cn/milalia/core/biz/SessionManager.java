package cn.milalia.core.biz;

/** The session (UserManager) under the name part of the SDK uses. */
public class SessionManager extends UserManager {
}
