package com.obvato.phone.data

import android.content.Context
import com.obvato.phone.core.ExitSecrets

/** The exits' secrets, kept under the exit's id in the keystore-sealed vault. */
class KeystoreSecretsVault(context: Context) :
    KeystoreVault<ExitSecrets>(context, "secrets", ExitSecrets.serializer()), SecretsVault
