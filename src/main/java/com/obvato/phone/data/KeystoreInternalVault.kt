package com.obvato.phone.data

import android.content.Context
import com.obvato.phone.core.InternalSecrets

/** The internal tunnels' passwords, kept under the profile's id in the keystore-sealed vault. */
class KeystoreInternalVault(context: Context) :
    KeystoreVault<InternalSecrets>(context, "internal", InternalSecrets.serializer())
