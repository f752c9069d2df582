/*
 * Forwards a LayoutInfo value to one target chosen by kind. Kind 0 sets display features on a
 * LayoutView, and any other kind passes the value to a LayoutInfoListener's onLayoutInfo.
 */
package unnamed;

public final class DisplayFeaturesConsumer implements ValueConsumer {
    public final Object target;
    public final int kind;

    public DisplayFeaturesConsumer(final int kind, final Object o) {
        super();
        this.kind = kind;
        this.target = o;
    }

    @Override
    public final void accept(final Object value) {
        // The target must be of the type that matches kind, or the cast throws ClassCastException.
        switch (kind) {
            case 0:
                ((LayoutView) target).setWindowInfoListenerDisplayFeatures((LayoutInfo) value);
                break;
            default:
                ((LayoutInfoListener) target).onLayoutInfo((LayoutInfo) value);
                break;
        }
    }
}
