package com.obvato.phone.data

import android.content.Context
import com.obvato.phone.StoredExitSetup

/** Unfinished exit setups (the wizard's and the editors'), which hold private keys, in the keystore-sealed vault. */
class KeystoreSetupVault(context: Context) :
    KeystoreVault<StoredExitSetup>(context, "setups", StoredExitSetup.serializer())
