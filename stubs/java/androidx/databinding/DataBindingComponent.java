/*
 * Stand-in for androidx.databinding:databinding-runtime (not served by any registry): the
 * component handed to generated bindings. The app's layouts bind no adapters, so it has no members.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
