package com.vellevo.jak1;

/**
 * Maps the native installer's progress messages, which arrive in Spanish, to the stages the
 * launcher shows: 0 tools and copying, 1 checking and extracting the disc image, 2 levels,
 * textures and audio, 3 compiling, 4 finishing. InstallService reports 0 and 4 itself.
 */
final class InstallProgress {
    /**
     * Only static helpers; no instances.
     */
    private InstallProgress() {
    }

    /** The stage a native message belongs to, by the prefixes of InstallService.NATIVE_TEXTS; -1 for any other. */
    static int stage(String message) {
        if (message == null) return -1;
        if (message.startsWith("Comprobando el juego")
                || message.startsWith("Extrayendo y verificando la ISO")) return 1;
        if (message.startsWith("Preparando escenarios, texturas y audio")) return 2;
        if (message.startsWith("Compilando el juego para el teléfono")) return 3;
        return -1;
    }
}
