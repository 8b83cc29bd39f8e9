package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

/**
 * Stand-in for an open form: its data model and page cache, in memory. There is no client to
 * refresh, so updateView has nothing to send.
 */
public class FormView implements IFormView {

    private final AbstractFormDataModel model;
    private final Map<String, String> pageCacheItems = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public void put(String key, String value) {
            pageCacheItems.put(key, value);
        }

        @Override
        public String get(String key) {
            return pageCacheItems.get(key);
        }
    };

    public FormView(String formId) {
        this.model = new AbstractFormDataModel(new MainEntityType(formId)) {
        };
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }
}
