package com.example.mapnavigation

import com.google.gson.reflect.TypeToken

// List<SerializableLocation> List용 TypeToken 구체 클래스
class LocationListListTypeToken : TypeToken<List<List<SerializableLocation>>>()
