// Stand-in for ObjectBox (io.objectbox:objectbox-java), used only on Arm Linux hosts, where its native
// library is not served (see README.md, stubs/ section).
package io.objectbox.internal;

/** Reads an object's id. */
public interface IdGetter<T> {
    long getId(T object);
}
