package kd.bos.form.plugin;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Stand-in for the base of form plugins: the platform hands each plugin its view.
 */
public abstract class AbstractFormPlugin {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }
}
