package com.example.mapnavigation

import com.google.gson.reflect.TypeToken

// SerializablePoiPoint List용 TypeToken 구체 클래스
class PoiPointListTypeToken : TypeToken<List<SerializablePoiPoint>>()
