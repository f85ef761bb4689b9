package tech.dorravik.gstalk

/** Falha de uma chamada à API, com o status HTTP. */
class ApiException(val status: Int, message: String) : Exception(message)
