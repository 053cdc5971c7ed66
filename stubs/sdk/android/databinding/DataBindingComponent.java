// Stands in for the interface the data-binding compiler generates (android.databinding.DataBindingComponent).
// The app's binding adapters are static, so the component declares no getters.
package android.databinding;

public interface DataBindingComponent {
}
