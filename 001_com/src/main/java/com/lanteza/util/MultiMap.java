package com.lanteza.util;

public class MultiMap<K, V>
{
}
