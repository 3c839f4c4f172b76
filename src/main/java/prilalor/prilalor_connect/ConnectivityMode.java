package prilalor.prilalor_connect;

//High Level States
enum ConnectivityMode {
    None,
    WiFi,
    Bluetooth,
    BLE,
    SwitchingToBluetooth,
    SwitchingToWiFi
}
