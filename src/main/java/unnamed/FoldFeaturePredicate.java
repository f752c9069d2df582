/*
 * Singleton predicate over sidecar display features that accepts types 1 and 2 and rejects every
 * other type.
 */
package unnamed;

import androidx.window.sidecar.SidecarDisplayFeature;

public final class FoldFeaturePredicate extends AbstractLambda implements UnaryFunction {
    public static final FoldFeaturePredicate INSTANCE = new FoldFeaturePredicate(1);

    public FoldFeaturePredicate(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object item) {
        // The generic entry casts first, so a non-SidecarDisplayFeature argument throws
        // ClassCastException.
        return invoke((SidecarDisplayFeature) item);
    }

    // Matches fold (1) and hinge (2) features.
    public final Boolean invoke(SidecarDisplayFeature feature) {
        return feature.getType() == 1 || feature.getType() == 2;
    }
}
