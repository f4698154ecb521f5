// Stands in for BluetoothKit's model.BleGattProfile: the services and characteristics a connected
// device offers.
package com.inuker.bluetooth.library.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BleGattProfile {

    /**
     * A single service is kept here, whereas BluetoothKit's profile holds a list of services.
     */
    private final UUID service;
    private final Set<UUID> characters;

    public BleGattProfile(UUID service, Collection<UUID> characters) {
        this.service = service;
        this.characters = new HashSet<>(characters);
    }

    public boolean containsCharacter(UUID service, UUID character) {
        return this.service.equals(service) && characters.contains(character);
    }
}
