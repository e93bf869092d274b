package cn.milalia.core.biz;

/** The session (UserManager) under the name the SDK facade (MilaLia) uses for the app's settings. */
public class BizManager extends UserManager {
}
