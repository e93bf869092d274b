package cn.milalia.core.biz;

/** The service MilaLia.createBiz makes: the user's profile on the server (UserProfileUpdater). */
public interface BizService {
}
