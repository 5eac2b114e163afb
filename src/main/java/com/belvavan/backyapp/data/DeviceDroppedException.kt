package com.belvavan.backyapp.data

/** Server dropped this device. User must clear and reconnect. */
class DeviceDroppedException :
    Exception("Device was dropped from server. Clear and reconnect.")
