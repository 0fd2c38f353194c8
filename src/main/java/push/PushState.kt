package push

/** Последний токен push-сервиса; пишет ServiceCallbacks.onSuccess. */
object PushState {
    @Volatile
    var token: String? = null
}

/** Чтение токена для регистрации на сервере. */
object PushTokenHolder {
    val token: String? get() = PushState.token
}
