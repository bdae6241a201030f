/*
 * Maps a fixed set of short icon names to Material `ImageVector`s and provides a dialog for
 * choosing one of those names. The name is what gets passed around, and `lucideIconFromName` turns
 * it back into a vector at draw time. Several names deliberately share one vector: "Gear", "Cog"
 * and "Settings" all resolve to `Icons.Default.Settings`, and many food and plant names fall back
 * to `Icons.Default.Eco`. The dialog lists `LUCIDE_ICON_REGISTRY_DISTINCT`, filters it by a
 * case-insensitive substring search, and reports the picked name through `onSelect`. Closing the
 * dialog is left to the caller.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Ordered table of name-to-vector pairs, where each `IconEntry` carries a `name` and an `icon`.
 * Order matters in two places. `lucideIconFromName` returns the first entry whose name matches
 * ignoring case, so an earlier entry wins over a later one that differs only in letter case. The
 * picker grid shows entries in this same order. A new name can reuse a vector already in the list,
 * since nothing requires vectors to be unique.
 */
val LUCIDE_ICON_REGISTRY: List<IconEntry> = listOf(
    IconEntry("LayoutGrid", Icons.Default.Dashboard),
    IconEntry("Settings", Icons.Default.Settings),
    IconEntry("Search", Icons.Default.Search),
    IconEntry("Plus", Icons.Default.Add),
    IconEntry("Minus", Icons.Default.Remove),
    IconEntry("Check", Icons.Default.Check),
    IconEntry("X", Icons.Default.Close),
    IconEntry("ChevronDown", Icons.Default.KeyboardArrowDown),
    IconEntry("ChevronUp", Icons.Default.KeyboardArrowUp),
    IconEntry("ChevronLeft", Icons.Default.KeyboardArrowLeft),
    IconEntry("ChevronRight", Icons.Default.KeyboardArrowRight),
    IconEntry("ArrowLeft", Icons.Default.ArrowBack),
    IconEntry("ArrowRight", Icons.Default.ArrowForward),
    IconEntry("MoreHorizontal", Icons.Default.MoreHoriz),
    IconEntry("MoreVertical", Icons.Default.MoreVert),
    IconEntry("Filter", Icons.Default.FilterList),
    IconEntry("Sort", Icons.Default.Sort),
    IconEntry("RefreshCw", Icons.Default.Refresh),
    IconEntry("ExternalLink", Icons.Default.OpenInNew),
    IconEntry("Eye", Icons.Default.Visibility),
    IconEntry("EyeOff", Icons.Default.VisibilityOff),
    IconEntry("Lock", Icons.Default.Lock),
    IconEntry("Unlock", Icons.Default.LockOpen),
    IconEntry("Bell", Icons.Default.Notifications),
    IconEntry("BellOff", Icons.Default.NotificationsOff),
    IconEntry("Bookmark", Icons.Default.Bookmark),
    IconEntry("Star", Icons.Default.Star),
    IconEntry("Heart", Icons.Default.Favorite),
    IconEntry("HeartOff", Icons.Default.HeartBroken),
    IconEntry("Share", Icons.Default.Share),
    IconEntry("Link", Icons.Default.Link),
    IconEntry("Copy", Icons.Default.ContentCopy),
    IconEntry("Clipboard", Icons.Default.ContentPaste),
    IconEntry("Trash", Icons.Default.Delete),
    IconEntry("Edit", Icons.Default.Edit),
    IconEntry("Save", Icons.Default.Save),
    IconEntry("Download", Icons.Default.Download),
    IconEntry("Upload", Icons.Default.Upload),
    IconEntry("Cloud", Icons.Default.Cloud),
    IconEntry("CloudOff", Icons.Default.CloudOff),
    IconEntry("Wifi", Icons.Default.Wifi),
    IconEntry("WifiOff", Icons.Default.WifiOff),
    IconEntry("Bluetooth", Icons.Default.Bluetooth),
    IconEntry("Globe", Icons.Default.Language),
    IconEntry("Map", Icons.Default.Map),
    IconEntry("MapPin", Icons.Default.LocationOn),
    IconEntry("Navigation", Icons.Default.Navigation),
    IconEntry("Compass", Icons.Default.Explore),
    IconEntry("Store", Icons.Default.Store),
    IconEntry("ShoppingCart", Icons.Default.ShoppingCart),
    IconEntry("ShoppingBag", Icons.Default.ShoppingBag),
    IconEntry("ShoppingBasket", Icons.Default.ShoppingBasket),
    IconEntry("CreditCard", Icons.Default.CreditCard),
    IconEntry("DollarSign", Icons.Default.AttachMoney),
    IconEntry("Receipt", Icons.Default.Receipt),
    IconEntry("Percent", Icons.Default.Percent),
    IconEntry("Tag", Icons.Default.Tag),
    IconEntry("Tags", Icons.Default.Label),
    IconEntry("Barcode", Icons.Default.QrCode),
    IconEntry("Truck", Icons.Default.LocalShipping),
    IconEntry("Package", Icons.Default.Inventory),
    IconEntry("PackageOpen", Icons.Default.Unarchive),
    IconEntry("Warehouse", Icons.Default.Warehouse),
    IconEntry("Scale", Icons.Default.Scale),
    IconEntry("TrendingUp", Icons.Default.TrendingUp),
    IconEntry("TrendingDown", Icons.Default.TrendingDown),
    IconEntry("BarChart", Icons.Default.BarChart),
    IconEntry("PieChart", Icons.Default.PieChart),
    IconEntry("LineChart", Icons.Default.ShowChart),
    IconEntry("Activity", Icons.Default.Timeline),
    IconEntry("Coffee", Icons.Default.Coffee),
    IconEntry("Wine", Icons.Default.WineBar),
    IconEntry("Beer", Icons.Default.SportsBar),
    IconEntry("UtensilsCrossed", Icons.Default.Restaurant),
    IconEntry("Utensils", Icons.Default.Dining),
    IconEntry("ChefHat", Icons.Default.SetMeal),
    IconEntry("Cake", Icons.Default.Cake),
    IconEntry("Cookie", Icons.Default.Cookie),
    IconEntry("IceCream", Icons.Default.Icecream),
    IconEntry("IceCreamCone", Icons.Default.Icecream),
    IconEntry("Cherry", Icons.Default.Eco),
    IconEntry("Croissant", Icons.Default.BreakfastDining),
    IconEntry("Egg", Icons.Default.Egg),
    IconEntry("Fish", Icons.Default.SetMeal),
    IconEntry("Beef", Icons.Default.LunchDining),
    IconEntry("Drumstick", Icons.Default.LunchDining),
    IconEntry("Soup", Icons.Default.SoupKitchen),
    IconEntry("Salad", Icons.Default.Grass),
    IconEntry("Pizza", Icons.Default.LocalPizza),
    IconEntry("Hamburger", Icons.Default.LunchDining),
    IconEntry("Hotdog", Icons.Default.Fastfood),
    IconEntry("BowlFood", Icons.Default.RamenDining),
    IconEntry("Rice", Icons.Default.RiceBowl),
    IconEntry("Noodles", Icons.Default.RamenDining),
    IconEntry("Sunrise", Icons.Default.WbSunny),
    IconEntry("Sunset", Icons.Default.WbTwilight),
    IconEntry("Flame", Icons.Default.LocalFireDepartment),
    IconEntry("Droplets", Icons.Default.WaterDrop),
    IconEntry("Milk", Icons.Default.Blender),
    IconEntry("CupSoda", Icons.Default.LocalCafe),
    IconEntry("Popcorn", Icons.Default.LocalConvenienceStore),
    IconEntry("Sandwich", Icons.Default.LunchDining),
    IconEntry("HeartPulse", Icons.Default.Favorite),
    IconEntry("Sparkles", Icons.Default.AutoAwesome),
    IconEntry("Broom", Icons.Default.CleaningServices),
    IconEntry("Spray", Icons.Default.CleaningServices),
    IconEntry("Bucket", Icons.Default.CleaningServices),
    IconEntry("Sponge", Icons.Default.CleaningServices),
    IconEntry("WashingMachine", Icons.Default.LocalLaundryService),
    IconEntry("Iron", Icons.Default.Iron),
    IconEntry("Home", Icons.Default.Home),
    IconEntry("Building", Icons.Default.Business),
    IconEntry("Building2", Icons.Default.Business),
    IconEntry("Hotel", Icons.Default.Hotel),
    IconEntry("Door", Icons.Default.DoorFront),
    IconEntry("Bed", Icons.Default.Bed),
    IconEntry("Sofa", Icons.Default.Weekend),
    IconEntry("Lamp", Icons.Default.Light),
    IconEntry("Fan", Icons.Default.Air),
    IconEntry("AcUnit", Icons.Default.AcUnit),
    IconEntry("Thermometer", Icons.Default.Thermostat),
    IconEntry("Plug", Icons.Default.Power),
    IconEntry("Lightbulb", Icons.Default.Lightbulb),
    IconEntry("User", Icons.Default.Person),
    IconEntry("Users", Icons.Default.People),
    IconEntry("UserPlus", Icons.Default.PersonAdd),
    IconEntry("UserCheck", Icons.Default.PersonSearch),
    IconEntry("Baby", Icons.Default.ChildCare),
    IconEntry("Accessibility", Icons.Default.Accessible),
    IconEntry("Hand", Icons.Default.BackHand),
    IconEntry("Fingerprint", Icons.Default.Fingerprint),
    IconEntry("Dog", Icons.Default.Pets),
    IconEntry("Cat", Icons.Default.Pets),
    IconEntry("Bird", Icons.Default.EmojiNature),
    IconEntry("FishIcon", Icons.Default.SetMeal),
    IconEntry("Bug", Icons.Default.BugReport),
    IconEntry("PawPrint", Icons.Default.Pets),
    IconEntry("Sun", Icons.Default.WbSunny),
    IconEntry("Moon", Icons.Default.DarkMode),
    IconEntry("Rain", Icons.Default.Grain),
    IconEntry("Snowflake", Icons.Default.AcUnit),
    IconEntry("Wind", Icons.Default.Air),
    IconEntry("Droplet", Icons.Default.WaterDrop),
    IconEntry("Leaf", Icons.Default.Eco),
    IconEntry("Tree", Icons.Default.Park),
    IconEntry("Flower", Icons.Default.LocalFlorist),
    IconEntry("Mountain", Icons.Default.Terrain),
    IconEntry("Umbrella", Icons.Default.Umbrella),
    IconEntry("Smartphone", Icons.Default.Smartphone),
    IconEntry("Laptop", Icons.Default.Laptop),
    IconEntry("Monitor", Icons.Default.DesktopWindows),
    IconEntry("Tablet", Icons.Default.Tablet),
    IconEntry("Camera", Icons.Default.CameraAlt),
    IconEntry("Printer", Icons.Default.Print),
    IconEntry("Scanner", Icons.Default.Scanner),
    IconEntry("Keyboard", Icons.Default.Keyboard),
    IconEntry("Mouse", Icons.Default.Mouse),
    IconEntry("Headphones", Icons.Default.Headphones),
    IconEntry("Mic", Icons.Default.Mic),
    IconEntry("Speaker", Icons.Default.Speaker),
    IconEntry("Tv", Icons.Default.Tv),
    IconEntry("Gamepad", Icons.Default.SportsEsports),
    IconEntry("Battery", Icons.Default.BatteryFull),
    IconEntry("BatteryLow", Icons.Default.BatteryAlert),
    IconEntry("Cable", Icons.Default.Cable),
    IconEntry("Router", Icons.Default.Router),
    IconEntry("Server", Icons.Default.Storage),
    IconEntry("Database", Icons.Default.Storage),
    IconEntry("HardDrive", Icons.Default.Storage),
    IconEntry("Usb", Icons.Default.Usb),
    IconEntry("File", Icons.Default.InsertDriveFile),
    IconEntry("FileText", Icons.Default.Article),
    IconEntry("Folder", Icons.Default.Folder),
    IconEntry("FolderOpen", Icons.Default.FolderOpen),
    IconEntry("Image", Icons.Default.Image),
    IconEntry("Film", Icons.Default.Movie),
    IconEntry("Music", Icons.Default.MusicNote),
    IconEntry("Book", Icons.Default.MenuBook),
    IconEntry("BookOpen", Icons.Default.AutoStories),
    IconEntry("Newspaper", Icons.Default.Newspaper),
    IconEntry("Paperclip", Icons.Default.Attachment),
    IconEntry("Scissors", Icons.Default.ContentCut),
    IconEntry("Pen", Icons.Default.Draw),
    IconEntry("Palette", Icons.Default.Palette),
    IconEntry("Mail", Icons.Default.Email),
    IconEntry("MessageCircle", Icons.Default.Chat),
    IconEntry("MessageSquare", Icons.Default.Forum),
    IconEntry("Phone", Icons.Default.Phone),
    IconEntry("Video", Icons.Default.Videocam),
    IconEntry("Send", Icons.Default.Send),
    IconEntry("Inbox", Icons.Default.Inbox),
    IconEntry("Archive", Icons.Default.Archive),
    IconEntry("Hospital", Icons.Default.LocalHospital),
    IconEntry("Pill", Icons.Default.Medication),
    IconEntry("Stethoscope", Icons.Default.MedicalServices),
    IconEntry("ThermometerHealth", Icons.Default.Thermostat),
    IconEntry("Syringe", Icons.Default.Vaccines),
    IconEntry("Bandage", Icons.Default.Healing),
    IconEntry("Dumbbell", Icons.Default.FitnessCenter),
    IconEntry("Yoga", Icons.Default.SelfImprovement),
    IconEntry("Car", Icons.Default.DirectionsCar),
    IconEntry("Bus", Icons.Default.DirectionsBus),
    IconEntry("Train", Icons.Default.Train),
    IconEntry("Plane", Icons.Default.Flight),
    IconEntry("Bike", Icons.Default.DirectionsBike),
    IconEntry("Walk", Icons.Default.DirectionsWalk),
    IconEntry("Boat", Icons.Default.DirectionsBoat),
    IconEntry("Fuel", Icons.Default.LocalGasStation),
    IconEntry("Parking", Icons.Default.LocalParking),
    IconEntry("Taxi", Icons.Default.LocalTaxi),
    IconEntry("GraduationCap", Icons.Default.School),
    IconEntry("Briefcase", Icons.Default.Work),
    IconEntry("Award", Icons.Default.EmojiEvents),
    IconEntry("Trophy", Icons.Default.EmojiEvents),
    IconEntry("Medal", Icons.Default.MilitaryTech),
    IconEntry("Target", Icons.Default.GpsFixed),
    IconEntry("Flag", Icons.Default.Flag),
    IconEntry("ClipboardList", Icons.Default.Assignment),
    IconEntry("Calendar", Icons.Default.CalendarMonth),
    IconEntry("Clock", Icons.Default.AccessTime),
    IconEntry("Timer", Icons.Default.Timer),
    IconEntry("Hourglass", Icons.Default.HourglassBottom),
    IconEntry("Alarm", Icons.Default.Alarm),
    IconEntry("Gift", Icons.Default.CardGiftcard),
    IconEntry("Balloon", Icons.Default.Celebration),
    IconEntry("PartyPopper", Icons.Default.Celebration),
    IconEntry("Confetti", Icons.Default.Celebration),
    IconEntry("Crown", Icons.Default.EmojiEvents),
    IconEntry("Diamond", Icons.Default.Diamond),
    IconEntry("Gem", Icons.Default.Diamond),
    IconEntry("Ring", Icons.Default.RingVolume),
    IconEntry("Puzzle", Icons.Default.Extension),
    IconEntry("Key", Icons.Default.Key),
    IconEntry("Shield", Icons.Default.Security),
    IconEntry("ShieldCheck", Icons.Default.VerifiedUser),
    IconEntry("AlertTriangle", Icons.Default.Warning),
    IconEntry("Info", Icons.Default.Info),
    IconEntry("HelpCircle", Icons.Default.Help),
    IconEntry("Zap", Icons.Default.FlashOn),
    IconEntry("Bolt", Icons.Default.ElectricBolt),
    IconEntry("Fire", Icons.Default.LocalFireDepartment),
    IconEntry("Rocket", Icons.Default.Rocket),
    IconEntry("Magic", Icons.Default.AutoFixHigh),
    IconEntry("Wand", Icons.Default.AutoFixHigh),
    IconEntry("Brush", Icons.Default.Brush),
    IconEntry("Paintbrush", Icons.Default.FormatPaint),
    IconEntry("Ruler", Icons.Default.Straighten),
    IconEntry("Tool", Icons.Default.Build),
    IconEntry("Wrench", Icons.Default.Build),
    IconEntry("Hammer", Icons.Default.Handyman),
    IconEntry("Screwdriver", Icons.Default.Handyman),
    IconEntry("Gear", Icons.Default.Settings),
    IconEntry("Cog", Icons.Default.Settings),
    IconEntry("Ellipsis", Icons.Default.MoreHoriz),
    IconEntry("Infinite", Icons.Default.AllInclusive),
    IconEntry("Hash", Icons.Default.Tag),
    IconEntry("AtSign", Icons.Default.AlternateEmail),
    IconEntry("PaperPlane", Icons.Default.Send),
    IconEntry("Terminal", Icons.Default.Code),
    IconEntry("Code", Icons.Default.Code),
    IconEntry("Branch", Icons.Default.AccountTree),
    IconEntry("Git", Icons.Default.AccountTree),
    IconEntry("Merge", Icons.Default.CallMerge),
    IconEntry("PullRequest", Icons.Default.CallSplit),
    IconEntry("Apple", Icons.Default.Eco),
    IconEntry("Banana", Icons.Default.Eco),
    IconEntry("Bone", Icons.Default.Pets),
    IconEntry("Brain", Icons.Default.Psychology),
    IconEntry("Carrot", Icons.Default.Eco),
    IconEntry("Citrus", Icons.Default.Eco),
    IconEntry("Clover", Icons.Default.Eco),
    IconEntry("CookingPot", Icons.Default.SoupKitchen),
    IconEntry("Donut", Icons.Default.Cake),
    IconEntry("Grape", Icons.Default.Eco),
    IconEntry("Guitar", Icons.Default.MusicNote),
    IconEntry("Heater", Icons.Default.Thermostat),
    IconEntry("IceCreamBowl", Icons.Default.Icecream),
    IconEntry("Martini", Icons.Default.WineBar),
    IconEntry("Megaphone", Icons.Default.Campaign),
    IconEntry("Nut", Icons.Default.Eco),
    IconEntry("PaintBucket", Icons.Default.FormatPaint),
    IconEntry("PiggyBank", Icons.Default.Savings),
    IconEntry("Podcast", Icons.Default.Headphones),
    IconEntry("Ribbon", Icons.Default.CardGiftcard),
    IconEntry("ScanLine", Icons.Default.QrCode),
    IconEntry("Ship", Icons.Default.DirectionsBoat),
    IconEntry("Shirt", Icons.Default.Checkroom),
    IconEntry("Shrimp", Icons.Default.SetMeal),
    IconEntry("Ticket", Icons.Default.ConfirmationNumber),
    IconEntry("TreeDeciduous", Icons.Default.Park),
    IconEntry("TreePalm", Icons.Default.Park),
    IconEntry("Turtle", Icons.Default.Pets),
    IconEntry("Wheat", Icons.Default.Eco),
    IconEntry("Waves", Icons.Default.WaterDrop),
    IconEntry("Wallet", Icons.Default.AccountBalanceWallet),
    IconEntry("Watch", Icons.Default.Schedule),
    IconEntry("Volleyball", Icons.Default.SportsVolleyball),
    IconEntry("HandMetal", Icons.Default.ThumbUp),
    IconEntry("Ghost", Icons.Default.AutoFixHigh),
    IconEntry("Drama", Icons.Default.TheaterComedy),
    IconEntry("Factory", Icons.Default.Factory),
    IconEntry("Footprints", Icons.Default.DirectionsWalk),
    IconEntry("Gamepad2", Icons.Default.SportsEsports),
    IconEntry("Origami", Icons.Default.AutoAwesome),
    IconEntry("Pencil", Icons.Default.Edit),
    IconEntry("Piano", Icons.Default.Piano),
    IconEntry("Drum", Icons.Default.MusicNote),
    IconEntry("Rat", Icons.Default.Pets),
    IconEntry("Rabbit", Icons.Default.Pets),
    IconEntry("Flower2", Icons.Default.LocalFlorist),
    IconEntry("Landmark", Icons.Default.AccountBalance),
    IconEntry("Joystick", Icons.Default.SportsEsports),
    IconEntry("PcCase", Icons.Default.DesktopWindows),
    IconEntry("Clapperboard", Icons.Default.Movie)
)

/**
 * Removes entries whose `name` repeats exactly, keeping the first, so the picker grid can use
 * `name` as its lazy item key. Lazy grid keys must be unique, and a repeated key would make the
 * grid throw. Deduplication here is case-sensitive and never merges entries that merely share a
 * vector, so "Gear" and "Cog" both stay.
 */
val LUCIDE_ICON_REGISTRY_DISTINCT: List<IconEntry> = LUCIDE_ICON_REGISTRY.distinctBy { it.name }

/**
 * Resolves a stored name to the vector to draw, and never fails. It scans the full registry
 * linearly, not the deduplicated one, and compares names ignoring case. If nothing matches, it
 * returns `Icons.Default.Category`, so an unknown or misspelled name still shows a generic icon
 * instead of crashing. Example: "settings" matches the "Settings" entry and yields
 * `Icons.Default.Settings`, while "Nope" matches nothing and yields `Icons.Default.Category`.
 */
fun lucideIconFromName(name: String): ImageVector {
    // `firstOrNull` stops at the first case-insensitive hit, and the safe call `?.icon` passes
    // null on to the elvis fallback when there is no hit.
    return LUCIDE_ICON_REGISTRY.firstOrNull { it.name.equals(name, ignoreCase = true) }?.icon
        ?: Icons.Default.Category
}

/**
 * Modal picker that shows every distinct registry entry as a button and highlights the one whose
 * name equals `currentIcon` ignoring case. Tapping a cell only calls `onSelect` with that entry's
 * exact registry name and does not close the dialog. `onDismiss` runs from the header close button
 * and from the dialog's own dismiss request, so the caller must hide the dialog itself after a
 * selection if that is wanted.
 */
@Composable
fun LucideIconPickerDialog(
    currentIcon: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Search text lives only while the dialog is in composition, so reopening the dialog starts
    // with an empty query.
    var search by remember { mutableStateOf("") }

    // Keyed on `search`, so the filter runs again only when the query text changes, not on every
    // recomposition of the dialog.
    val filtered = remember(search) {
        // A blank query, including whitespace only, shows the whole distinct list. Otherwise the
        // filter keeps names containing the query as written, ignoring case. Example: "chev" keeps
        // ChevronDown, ChevronUp, ChevronLeft and ChevronRight, so the counter below reads "4
        // iconos". The result stays in registry order.
        if (search.isBlank()) LUCIDE_ICON_REGISTRY_DISTINCT
        else LUCIDE_ICON_REGISTRY_DISTINCT.filter { it.name.contains(search, ignoreCase = true) }
    }

    // Back presses and taps outside the dialog route to the same `onDismiss` that the header close
    // button uses.
    Dialog(onDismissRequest = onDismiss) {
        // The card takes 92% of the available width and 82% of the height. That fixed height lets
        // the weighted grid below fill the leftover space and scroll, instead of growing the
        // dialog to fit every icon.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .fillMaxHeight(0.82f),
            shape = RoundedCornerShape(16.dp),
            color = AppColors.surface
        ) {
            // Vertical stack of a fixed header, a divider and the grid. Only the grid scrolls,
            // because it alone is weighted.
            Column(modifier = Modifier.fillMaxSize()) {
                // Header
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // `SpaceBetween` pins the title to the left edge and the close button to the
                    // right edge.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Title text color is a literal value, not an `AppColors` entry, so theme
                        // color changes do not affect it.
                        Text(
                            "Elegir icono",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF16212B)
                        )
                        // Dismisses without selecting. `onSelect` is not called on this path.
                        IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                            // Decorative icon with a null content description.
                            Icon(Icons.Default.Close, null, tint = AppColors.textSecondary)
                        }
                    }

                    // Search bar
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = AppColors.surfaceAlt,
                        border = BorderStroke(1.dp, AppColors.border)
                    ) {
                        // Search row holding a leading magnifier, the text field and a clear
                        // button that appears only when needed. The field takes weight 1f, so the
                        // clear button appearing or disappearing shrinks or widens the field
                        // rather than shifting the magnifier.
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Decorative icon with a null content description.
                            Icon(Icons.Default.Search, null, modifier = Modifier.size(17.dp), tint = AppColors.textSecondary)
                            // `BasicTextField` has no placeholder of its own, so `decorationBox`
                            // draws the hint itself. It draws "Buscar icono..." only while the
                            // text is empty, then `inner()` draws the editable text in the same
                            // spot. Leaving out the `inner()` call would hide the typed text. Each
                            // keystroke writes `search`, which recomputes `filtered` through the
                            // keyed `remember`.
                            BasicTextField(
                                value = search,
                                onValueChange = { search = it },
                                modifier = Modifier.weight(1f),
                                textStyle = TextStyle(color = Color(0xFF16212B), fontSize = 13.sp),
                                singleLine = true,
                                decorationBox = { inner ->
                                    if (search.isEmpty()) Text("Buscar icono...", color = AppColors.textSecondary, fontSize = 13.sp)
                                    inner()
                                }
                            )
                            // Visibility uses `isNotBlank` while the placeholder uses `isEmpty`.
                            // With whitespace-only text, the placeholder is hidden and no clear
                            // button is shown.
                            if (search.isNotBlank()) {
                                // Resetting to the empty string makes the query blank, so
                                // `filtered` returns to the full distinct list and the placeholder
                                // shows again.
                                IconButton(onClick = { search = "" }, modifier = Modifier.size(20.dp)) {
                                    Icon(Icons.Default.Close, null, tint = AppColors.textSecondary)
                                }
                            }
                        }
                    }

                    // Counts the current filter result. The full distinct list gives its total
                    // size, and a query with no matches shows "0 iconos" above an empty grid.
                    Text("${filtered.size} iconos", fontSize = 11.sp, color = AppColors.textSecondary)
                }

                // Separates the fixed header from the scrolling grid.
                HorizontalDivider(color = AppColors.border)

                // Icon grid
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 56.dp),
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Keys come from `name`, which is unique only because the list was
                    // deduplicated with `distinctBy`. Stable keys let the grid keep item identity
                    // when the filtered list shrinks or grows as the user types.
                    items(filtered, key = { it.name }) { entry ->
                        val isSelected = entry.name.equals(currentIcon, ignoreCase = true)
                        // Grid cells are `GridCells.Adaptive(minSize = 56.dp)`, meaning as many
                        // columns of at least 56dp as fit, each stretched to share the row.
                        // Example: 300dp of width fits five columns, since 5×56 plus 4 gaps of 4dp
                        // is 296dp, while six would need 356dp. The button is a fixed 52dp inside
                        // that cell. The selection check compares names, not vectors, so with
                        // `currentIcon` "Gear" only "Gear" is highlighted and "Cog" is not. The
                        // click passes the registry's spelling of the name, so a differently cased
                        // `currentIcon` is replaced by the registry casing.
                        IconButton(
                            onClick = { onSelect(entry.name) },
                            modifier = Modifier.size(52.dp)
                        ) {
                            // Rounded 8dp tile filling the button. Its background swaps to
                            // `AppColors.primary` for the selected entry and
                            // `AppColors.surfaceAlt` for the rest.
                            Box(
                                contentAlignment = Alignment.Center,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(
                                        color = if (isSelected) AppColors.primary
                                                else AppColors.surfaceAlt,
                                        shape = RoundedCornerShape(8.dp)
                                    )
                            ) {
                                // `contentDescription` is the entry name, so accessibility
                                // services read the registry name. The tint switches to white on
                                // the primary background so the selected icon stays readable
                                // against the highlight.
                                Icon(
                                    imageVector = entry.icon,
                                    contentDescription = entry.name,
                                    modifier = Modifier.size(24.dp),
                                    tint = if (isSelected) Color.White else AppColors.textPrimary
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
