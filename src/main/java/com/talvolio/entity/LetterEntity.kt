/*
 * Pairs a letter with an integer position; they default to empty and zero.
 */
package com.talvolio.entity

/**
 * 字母侧边栏位置和名称
 */
class LetterEntity{
    var position = 0
    var letter = ""
}
