package unnamed;

/** What a ValueBuffer's slots may be made by. */
public interface SlotFactory {
}
