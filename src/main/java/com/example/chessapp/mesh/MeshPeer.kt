/*
 * Identifies a directly heard device and the transport it was found over.
 */
package com.example.chessapp.mesh

enum class MeshSource { WIFI, BLUETOOTH }

/** A device in direct reach; [address] is "ip:gamePort" or the Bluetooth MAC. */
data class MeshPeer(val userId: String?, val name: String, val address: String, val source: MeshSource)
