// Stand-in for MCA's net.conczin.mca.network.ClientHandlerImpl: only what this project uses (see README).
package net.conczin.mca.network;

/** MCA's client side of its messages, villager lines among them. */
public class ClientHandlerImpl {
}
