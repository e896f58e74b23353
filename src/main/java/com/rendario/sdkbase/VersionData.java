/*
 * Plain holder for version and update data: version bounds, resource pack and patch URLs with
 * their MD5 values, apk update text and link, and flags. It has no logic of its own.
 */
package com.rendario.sdkbase;

import java.io.File;

public class VersionData {
    public int maxVersionCode;//最新版本号
    public int minVersionCode;//最低版本号
    public int hotVersion;
    public String targetMd5;//服务器返回的资源包MD5
    public int mainVersion = 0;
    public int patchVersion = 0;
    public String packUrl;//资源包下载地址
    public String patchUrl;//补丁包下载地址
    public String packMD5;

    public String apkUrl ;//apk下载链接
    public String messageTxt;//apk更新文本
    public String channelId ;//渠道ID
    public boolean runUpdate = false ;
    public boolean isGooglePlay = false;
    public File resourceDir;
    public boolean hasExternalResource;

}
