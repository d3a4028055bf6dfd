package com.brimevo.cuadra.data

import java.io.IOException

/** Un error del servidor con su código HTTP. */
class ApiException(val status: Int, message: String) : IOException(message)
