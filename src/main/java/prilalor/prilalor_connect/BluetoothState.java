package prilalor.prilalor_connect;

enum BluetoothState {
    Idle,
    Connecting,
    ConnectedWithoutPlayerConfirmed,
    ConnectedWithPlayerConfirmed
}
