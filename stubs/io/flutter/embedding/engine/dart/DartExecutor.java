// Stand-in for the Flutter embedding's DartExecutor, which no registry here serves: it only hands
// out the messenger that plays the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() { return binaryMessenger; }
}
