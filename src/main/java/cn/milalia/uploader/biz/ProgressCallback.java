package cn.milalia.uploader.biz;

/** The API client's callback (ResultCallback) under the name part of the SDK uses. */
public class ProgressCallback extends ResultCallback {
}
