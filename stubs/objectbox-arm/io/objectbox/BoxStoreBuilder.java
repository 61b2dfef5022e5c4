// Stand-in for ObjectBox (io.objectbox:objectbox-java), used only on Arm Linux hosts, where its native
// library is not served (see README.md, stubs/ section).
package io.objectbox;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Collects the entities and the store's directory, then opens the store. */
public class BoxStoreBuilder {
    private final Map<Class<?>, EntityInfo<?>> mEntities = new HashMap<>();
    private File mDirectory = new File("objectbox/objectbox");

    /**
     * The model is ignored here, while ObjectBox builds the store's schema from it.
     */
    public BoxStoreBuilder(byte[] model) {
    }

    public void entity(EntityInfo<?> entityInfo) {
        mEntities.put(entityInfo.getEntityClass(), entityInfo);
    }

    /** The store goes into the app's files directory. */
    public BoxStoreBuilder androidContext(Object context) {
        mDirectory = new File(((Context) context).getFilesDir(), "objectbox/objectbox");
        return this;
    }

    public BoxStore build() {
        return new BoxStore(mDirectory, mEntities);
    }
}
