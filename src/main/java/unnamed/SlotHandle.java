package unnamed;

/** A handle kept beside a ValueBuffer value. */
public interface SlotHandle {
}
