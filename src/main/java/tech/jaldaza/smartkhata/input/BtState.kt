/*
 * Link states that BluetoothReader writes to the card bus.
 */
package tech.jaldaza.smartkhata.input

enum class BtState { OFF, CONNECTING, CONNECTED, FAILED, NO_PERMISSION }
