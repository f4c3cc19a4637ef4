/*
 * Callbacks that AddWorkPresenter uses to deliver an add-work response or a failure.
 */
package com.solrodor.knight.arrange.view;

import com.solrodor.knight.net.MotherModel;

public interface AddWorkView {
    //显示服务器响应任务
    void showAddWorkResult(MotherModel<String> response);

    void showAddWorkError();
}
