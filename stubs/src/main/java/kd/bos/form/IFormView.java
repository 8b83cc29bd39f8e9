package kd.bos.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;

/**
 * Stand-in for a form view.
 */
public interface IFormView {

    AbstractFormDataModel getModel();

    void updateView(String key);

    IPageCache getPageCache();
}
