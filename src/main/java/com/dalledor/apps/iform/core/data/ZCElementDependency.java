/*
 * An immutable pair of a parent id and a notify id with value equality. This lets two instances
 * holding the same ids act as one key in hash-based sets and maps.
 */
package com.dalledor.apps.iform.core.data;

public final class ZCElementDependency {
    private final long parentId;
    private final long notifyId;

    public ZCElementDependency(long parentId, long notifyId) {
        this.parentId = parentId;
        this.notifyId = notifyId;
    }

    public final long getNotifyId() {
        return notifyId;
    }

    public final long getParentId() {
        return parentId;
    }

    @Override
    public boolean equals(Object other) {
        // Equal only to itself, or to another ZCElementDependency whose two ids both match. Null
        // and other types give false.
        if (this != other) {
            if (other instanceof ZCElementDependency) {
                ZCElementDependency dependency = (ZCElementDependency) other;
                if (this.parentId == dependency.parentId) {
                    if (this.notifyId == dependency.notifyId) {
                        return true;
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // The hash is built from both ids so it agrees with equals. For example, parentId 2 and
        // notifyId 3 give 2 * 31 + 3 = 65.
        return Long.hashCode(this.parentId) * 31 + Long.hashCode(this.notifyId);
    }

    @Override
    public String toString() {
        return "ZCElementDependency(parentId=" + this.parentId + ", notifyId=" + this.notifyId + ")";
    }
}
