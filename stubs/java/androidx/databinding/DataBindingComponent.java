package androidx.databinding;

/** Normally generated into the app by the data-binding compiler; the runtime AAR leaves it out. */
public interface DataBindingComponent { }
