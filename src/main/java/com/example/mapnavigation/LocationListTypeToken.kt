package com.example.mapnavigation

import com.google.gson.reflect.TypeToken

// SerializableLocation List용 TypeToken 구체 클래스
class LocationListTypeToken : TypeToken<List<SerializableLocation>>()
