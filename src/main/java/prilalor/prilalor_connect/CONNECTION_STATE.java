package prilalor.prilalor_connect;

enum CONNECTION_STATE{
    SEARCHING,
    CONNECTING,
    CONNECTED;
}
