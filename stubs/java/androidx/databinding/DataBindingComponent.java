// Stand-in for the class the data-binding compiler generates for the app (it is not in any
// published artifact): the app declares no binding adapters, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
