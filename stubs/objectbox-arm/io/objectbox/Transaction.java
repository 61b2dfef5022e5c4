// Stand-in for ObjectBox (io.objectbox:objectbox-java), used only on Arm Linux hosts, where its native
// library is not served (see README.md, stubs/ section).
package io.objectbox;

/** A write to the store; here each put runs under the table's lock, so it carries nothing. */
public class Transaction {
    Transaction() {
    }
}
