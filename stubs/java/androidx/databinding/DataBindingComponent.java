package androidx.databinding;

/**
 * Stand-in for the DataBindingComponent interface that the data-binding compiler normally
 * generates into the app; the runtime AAR leaves it out. The app has no binding adapters, so it is
 * empty.
 */
public interface DataBindingComponent { }
