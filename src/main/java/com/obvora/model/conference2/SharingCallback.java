package com.obvora.model.conference2;

import com.obvora.model.sharing.SharingFile;

import java.util.ArrayList;

/**
 * 文件共享回调
 *
 */
public interface SharingCallback {

    /**
     * 文件共享开始
     */
    void onSharingStart();

    /**
     * 文件共享的下一页信息
     */
    void onPageUpdated(SharingFile file, ArrayList<String> picUrl, int position);

    /**
     * 文件共享结束
     */
    void onSharingEnd();
}
