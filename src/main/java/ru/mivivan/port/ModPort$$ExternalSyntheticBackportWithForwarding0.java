/*
 * Declares an empty public final class that holds no fields, methods or behavior.
 */
package ru.mivivan.port;

public final /* synthetic */ class ModPort$$ExternalSyntheticBackportWithForwarding0 {
}
