/*
 * Defines file-private extension properties on Compose MutableState that give the new product
 * dialog's fields named getters and setters. Each getter returns the receiver's value and each
 * setter assigns it. No property has storage of its own: the name only labels the access, so any
 * MutableState of the matching type answers to every name declared for that type. Reading one
 * inside a composable subscribes that composition to the state, and assigning one makes Compose
 * recompose its readers. No call order is needed, since every accessor is a single read or write.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

// This file holds the read and write helpers for the state values used by the new product dialog.

private var MutableState<String>.name: String
    get() = this.value
    /**
     * The property is already private, so this private setter gives it the same visibility as a
     * public one would: any code in this file can assign it.
     */
    private set(newValue) { this.value = newValue }

/**
 * This and name resolve to the same value when called on the same MutableState<String>, so the
 * state object passed in decides which field is read, not the property name.
 */
private var MutableState<String>.subcategory: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.description: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.sku: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.bc: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.brand: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.cat: String
    get() = this.value
    private set(newValue) { this.value = newValue }

/**
 * Price, cost and the quantity fields are kept as raw text, so an empty or non-numeric entry is
 * stored as typed and nothing here parses or checks it.
 */
private var MutableState<String>.price: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.cost: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.wholesalePrice: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.wholesaleMinQty: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.stk: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.minStk: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.unit: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.inventoryKind: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.weightUnit: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.contentUnit: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.contentPerUnit: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.unitsPerPack: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.packsPerCase: String
    get() = this.value
    private set(newValue) { this.value = newValue }

/**
 * The Boolean flags follow the same pattern as the text fields, so a state created with false
 * reads false until something assigns it.
 */
private var MutableState<Boolean>.allowsLooseFraction: Boolean
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<Boolean>.isWeighted: Boolean
    get() = this.value
    private set(newValue) { this.value = newValue }

/**
 * Declared without a private modifier, but it is still reachable only from this file because the
 * property itself is private.
 */
private var MutableState<Boolean>.saving: Boolean
    get() = this.value
    set(newValue) { this.value = newValue }

private var MutableState<Boolean>.lookupLoading: Boolean
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.lookupErr: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.saveErr: String
    get() = this.value
    set(newValue) { this.value = newValue }

private var MutableState<String>.imageUrl: String
    get() = this.value
    set(newValue) { this.value = newValue }

private var MutableState<String>.localImagePath: String
    get() = this.value
    set(newValue) { this.value = newValue }

private var MutableState<String>.imageData: String
    get() = this.value
    set(newValue) { this.value = newValue }

/**
 * Null is a valid value: the getter hands back null whenever the state holds null.
 */
private var MutableState<InventoryItemSummary?>.createdItem: InventoryItemSummary?
    get() = this.value
    set(newValue) { this.value = newValue }

private var MutableState<Boolean>.imagePicking: Boolean
    get() = this.value
    set(newValue) { this.value = newValue }

private var MutableState<Boolean>.barcodeGenerating: Boolean
    get() = this.value
    private set(newValue) { this.value = newValue }

/**
 * Assigning swaps the whole list reference, and whether readers recompose depends on the equality
 * policy of the state the list is stored in.
 */
private var MutableState<List<String>>.generatedBarcodes: List<String>
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<List<PackagePresentation>>.packages: List<PackagePresentation>
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.linkedInventoryItemId: String
    get() = this.value
    private set(newValue) { this.value = newValue }

private var MutableState<String>.linkedItemQuantity: String
    get() = this.value
    private set(newValue) { this.value = newValue }

/**
 * Like the other flags, this only reads and writes the shared value.
 */
private var MutableState<Boolean>.catExpanded: Boolean
    get() = this.value
    private set(newValue) { this.value = newValue }
