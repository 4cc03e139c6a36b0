package com.norrevan.acceso.push;

/**
 * Picks PushOnboarding's path: 0 continue, 1 record acceptance, 2 system permission request,
 * 3 in-app dialog.
 */
public final class PushConsentRules {
    private PushConsentRules() {}

    public static int action(int sdk, boolean seen, boolean recorded, boolean enabled,
                             boolean granted, boolean rationale, boolean callback) {
        // A sign-in callback is never held up by a prompt.
        if (callback) return 0;
        if (recorded && enabled) return granted ? 1 : 0;
        // A recorded choice, or a prompt already seen that Android would not explain again, stays.
        if (recorded || (seen && !rationale)) return 0;
        if (granted) return sdk >= 33 ? 1 : 3;
        return sdk >= 33 ? 2 : 0;
    }
}
