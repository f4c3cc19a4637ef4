/*
 * Callbacks that GetWorkListPresenter uses to deliver the work list response or report a failed
 * load.
 */
package com.solrodor.knight.arrange.view;

import com.solrodor.knight.models.ArrangeModel;
import com.solrodor.knight.net.MotherModel;

public interface WorkListView {
    void showWorkList(MotherModel<ArrangeModel> response);

    void showAddWorkError();
}
